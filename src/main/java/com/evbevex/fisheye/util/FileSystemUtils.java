package com.evbevex.fisheye.util;

/**
 * File system access of the SSH key store.
 */
public class FileSystemUtils {
}
