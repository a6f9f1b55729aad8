package com.bririvex.dialer;

public final class Manifest {
  public static final class permission {
    /**
     * Permission string is prefixed with the app package name com.bririvex.dialer.
     */
    public static final String C2D_MESSAGE="com.bririvex.dialer.permission.C2D_MESSAGE";
  }
}
