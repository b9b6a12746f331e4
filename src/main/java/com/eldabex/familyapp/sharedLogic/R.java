package com.eldabex.familyapp.sharedLogic;

public final class R {
  private R() {
  }
}
