/*
 * Exposes the library's AES-CBC-with-integrity helpers under a project-local class name.
 */
package com.belledor.textxposed.util;

import com.tozny.crypto.android.AesCbcWithIntegrity;

public class Crypt extends AesCbcWithIntegrity {
}
