package com.getcapacitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Capacitor: marks a method that the page may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginMethod {}
