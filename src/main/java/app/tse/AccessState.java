/*
 * Three access outcomes, GRANTED, MISSING or RESTART_REQUIRED, as reported by AuthorizationStatus.
 */
package app.tse;

public enum AccessState {
  GRANTED,
  MISSING,
  RESTART_REQUIRED;
}
