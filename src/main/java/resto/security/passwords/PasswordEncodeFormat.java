/*
 * Format in which password hashes are stored: the plain SHA-1 hash the client sends, or that hash
 * encrypted with BCrypt (property auth-passwords-hash-encode-format).
 */
package resto.security.passwords;

public enum PasswordEncodeFormat {
    SHA1,
    BCRYPT
}
