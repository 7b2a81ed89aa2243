package com.google.firebase.appcheck;

public final class R {
  public static final class attr {}

  public static final class color {}

  public static final class dimen {}

  public static final class drawable {}

  public static final class id {}

  public static final class integer {}

  public static final class layout {}

  public static final class raw {}

  public static final class string {}

  public static final class style {}

  public static final class styleable {
    public static final int[] a = new int[] { 16843173, 16843551, 16844359, 2130968634, 2130969254};

    public static final int[] b = new int[] { 2130969252, 2130969732};

    public static final int[] c = new int[] { 16842931, 2130969265, 2130969266, 2130969267, 2130969312, 2130969321, 2130969322};

    public static final int[] d = new int[] { 2130969132, 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139};

    public static final int[] e = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969130, 2130969140, 2130969141, 2130969142, 2130969935};

    public static final int[] f = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};

    public static final int[] g = new int[] { 16843173, 16844052};

    public static final int[] h = new int[] { 2130968802, 2130969189, 2130969190};

    public static final int[] i = new int[] { 2130968749, 2130968875, 2130969616};
  }
}
