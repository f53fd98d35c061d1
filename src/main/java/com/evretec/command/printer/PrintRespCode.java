package com.evretec.command.printer;

/**
 * printDataWithResult returns seven of these; print_Unknow covers unmatched status bytes.
 */
public enum PrintRespCode
{
	/* 缺少打印数据*/
	Print_NO_CONTENT,
	/* 打印机故障*/
	Printer_Fail,
	/* 打印成功*/
	Print_Success,
	/* 缺纸*/
	Printer_PaperLack,
	/* 打印纸类型错误*/
	Printer_PaperTypeError,
	/* 打印头过热*/
	Printre_TooHot,
	/* 打印机忙*/
	Printer_Busy,
	/* 打印电压太低*/
	Printer_Vol_TooLow,
	/* 未知打印响应码*/
	print_Unknow,
	/* 位图太宽*/
	Printer_Bitmap_TooWide,
	/* 无TTF数据*/
	Printer_NO_TTF
}
