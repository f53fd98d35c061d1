package com.evretec.freetype;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.freetype.FT_Bitmap;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FT_GlyphSlot;

import java.nio.ByteBuffer;

import static org.lwjgl.util.freetype.FreeType.*;

/**
 * Renders characters of a TrueType font into mono bitmaps through FreeType. The library and the
 * loaded face are shared by every instance, so one font is loaded at a time.
 */
public class FreeTypeLib {

	private static long library = 0;

	private static FT_Face face = null;

	/**
	 * Loads the font file in place of the one loaded before.
	 *
	 * @return 0 on success, FreeType's error code otherwise
	 */
	public int init(String ttfPath) {
		synchronized (FreeTypeLib.class) {
			try (MemoryStack stack = MemoryStack.stackPush()) {
				PointerBuffer pointer = stack.mallocPointer(1);
				if (library == 0) {
					int err = FT_Init_FreeType(pointer);
					if (err != 0) {
						return err;
					}
					library = pointer.get(0);
				}
				if (face != null) {
					FT_Done_Face(face);
					face = null;
				}
				int err = FT_New_Face(library, ttfPath, 0, pointer);
				if (err == 0) {
					face = FT_Face.create(pointer.get(0));
				}
				return err;
			}
		}
	}

	/**
	 * The character as a size x size bitmap, size / 8 bytes a row, high bit first, drawn from the
	 * left edge on a baseline common to all characters.
	 *
	 * @return the bitmap, or null when no font is loaded or the character cannot be rendered
	 */
	public byte[] getCharMonoBitmap(int codePoint, int size) {
		synchronized (FreeTypeLib.class) {
			if (face == null || FT_Set_Pixel_Sizes(face, size, size) != 0
					|| FT_Load_Char(face, codePoint, FT_LOAD_RENDER | FT_LOAD_TARGET_MONO) != 0) {
				return null;
			}
			FT_GlyphSlot glyph = face.glyph();
			FT_Bitmap bitmap = glyph.bitmap();
			int stride = size / 8;
			byte[] out = new byte[stride * size];
			int rows = bitmap.rows();
			int width = bitmap.width();
			int pitch = Math.abs(bitmap.pitch());
			if (rows == 0 || width == 0) {
				return out;
			}
			ByteBuffer src = bitmap.buffer(pitch * rows);
			int ascent = face.ascender();
			int baseline = Math.round((float) size * ascent / (ascent - face.descender()));
			int top = Math.max(0, baseline - glyph.bitmap_top());
			int left = Math.max(0, glyph.bitmap_left());
			for (int y = 0; y < rows && top + y < size; y++) {
				for (int x = 0; x < width && left + x < stride * 8; x++) {
					if ((src.get(y * pitch + x / 8) & (0x80 >> (x % 8))) != 0) {
						int dx = left + x;
						out[(top + y) * stride + dx / 8] |= (byte) (0x80 >> (dx % 8));
					}
				}
			}
			return out;
		}
	}
}
