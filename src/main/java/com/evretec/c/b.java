package com.evretec.c;

/**
 * The algorithm that class a runs.
 */
public enum b {
    SM2, SM3, SM4
}
