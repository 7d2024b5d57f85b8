/*
 * Holds the gifting protocol's shared key in a package-private static field that other gifting
 * classes read.
 */
package com.nordanix.plugins.aads.gifting;

/**
 * Settings of the gifting protocol. GLU_GIFTING_KEY is the AES key Http encrypts each request and
 * decrypts each reply with (its first 16 bytes, zero-padded): the project's own value, which the
 * game's gifting server shares.
 */
class Config {
	static String GLU_GIFTING_KEY = "dinerdashx-gifts";
}
