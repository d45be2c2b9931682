/*
 * Setting keys for the user's id, key pair and connection flag.
 */
package org.calretro.messenger;

public class Constants {
   public static final String UserId = "UserId";
   public static final String UserPrivateKey = "UserPrivateKey";
   public static final String UserPublicKey = "UserPublicKey";
   public static final String UserConnected = "UserConnected";
}
