package com.galnetor.meditationapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
