package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for Capacitor: marks the method that runs once Android has answered a request. */
@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionCallback {}
