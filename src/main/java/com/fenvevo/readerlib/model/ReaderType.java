/*
 * Stored by constant name, so renaming a constant breaks reading saved selections.
 */
package com.fenvevo.readerlib.model;

public enum ReaderType {
    PINPLUS_GMX,
    PINPLUS_AIR,
    CHIPSIG,
    PAX_STONE_READER
}
