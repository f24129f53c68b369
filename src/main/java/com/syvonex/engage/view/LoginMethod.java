package com.syvonex.engage.view;

enum LoginMethod {
  email, sso, kiosk;

  /**
   * The id must match a constant name exactly, including case.
   */
  public static LoginMethod lookup(String id) {
    try {
      return LoginMethod.valueOf(id);
    } catch (IllegalArgumentException ex) {
      // Fall back to email on unrecognised id.
      return LoginMethod.email;
    }
  }
}
