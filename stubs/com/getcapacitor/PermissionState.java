/*
 * Capacitor's enum also has PROMPT and PROMPT_WITH_RATIONALE.
 */
package com.getcapacitor;

/** Stand-in for Capacitor: whether a permission alias is granted. */
public enum PermissionState {
  GRANTED,
  DENIED
}
