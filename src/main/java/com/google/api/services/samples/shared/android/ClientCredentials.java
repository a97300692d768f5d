package com.google.api.services.samples.shared.android;

/**
 * Static class holding the API key assigned to the project, needed for API calls.
 */
public class ClientCredentials {
  /**
   * The API Key.
   */
  public static String KEY = "YOUR_API_KEY";
}
