/*
 * Holds the base server address as one shared constant.
 */
package com.lornedex.android.common;

public class Server {
  public static final String SERVER_DOMAIN_ADDRESS = "http://android01.photoapp.example";
}
