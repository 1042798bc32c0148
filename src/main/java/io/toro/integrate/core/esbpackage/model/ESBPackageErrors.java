package io.toro.integrate.core.esbpackage.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public final class ESBPackageErrors {

  /**
   * LinkedMultiValueMap keeps keys in insertion order and allows several errors under one key.
   */
  private MultiValueMap<String, Throwable> errors = new LinkedMultiValueMap<>();

  /**
   * Adds a new error to the internal store of all errors of the package.
   *
   * @param key the key to associate with the throwable to identify the error
   * @param error the error to be stored under the key
   */
  public final void addError(final String key, final Throwable error) {
    this.errors.add(key, error);
  }

  public final Map<String, List<Throwable>> getErrors() {
    // Read-only view; errors added later through addError show through it.
    return Collections.unmodifiableMap(errors);
  }

  public boolean hasError() {
    // True once any key holds at least one error.
    return errors.size() > 0;
  }

  @Override
  public String toString() {
    // For each key, writes the key line, then "(0) " plus a stack trace for each error in order,
    // then a blank line. Trim drops the trailing separators, and with no errors the result is "".
    StringBuilder sb = new StringBuilder();
    for (String errorKey : errors.keySet()) {
      sb.append(errorKey).append(System.lineSeparator());
      List<Throwable> throwables = errors.get(errorKey);
      for (int x = 0; x < throwables.size(); x++) {
        sb.append("(").append(x).append(") ");
        sb.append(ExceptionUtils.getStackTrace(throwables.get(x)));
        sb.append(System.lineSeparator());
      }
      sb.append(System.lineSeparator());
    }
    return sb.toString().trim();
  }
}
