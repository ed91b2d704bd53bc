/*
 * Holds the custom permission name string under the nested permission class.
 */
package com.oblelio;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.oblelio.permission.C2D_MESSAGE";
  }
}
