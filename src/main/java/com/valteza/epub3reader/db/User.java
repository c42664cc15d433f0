package com.valteza.epub3reader.db;

/**
 * Implemented by types that expose the owning user's id as a long.
 */
public interface User {
    /** Identifier for User */
    long userId();
}
