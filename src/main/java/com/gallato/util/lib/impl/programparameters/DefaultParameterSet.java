package com.gallato.util.lib.impl.programparameters;

import com.gallato.util.lib.api.autolog.Logger;
import com.gallato.util.lib.api.image.Color;
import com.gallato.util.lib.api.image.IColor;
import com.gallato.util.lib.api.programparameters.IParameterSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Holds the parameters for a program.
 * Reads the parameters from a properties file in some known location like a url for a http server.
 */
public final class DefaultParameterSet implements IParameterSet {

  private static final Logger logger = Logger.getLogger(DefaultParameterSet.class);
  /**
   * Inner data.
   */
  private HashMap<String, String> keyvals = null;
  private List<URI> urls;

  /**
   * @param parURI the specified parameter URI
   */
  public DefaultParameterSet(URI parURI){
    // Reading comes before the defaults, so a host or filebase given in the file wins over the one
    // derived from the URI.
    readParametersFromFile(parURI);
    setupDefaultParameters(parURI);
    urls = new ArrayList<>();
    urls.add(parURI);
  }

  /**
   * @param paramURIs the specified parameter URIs
   */
  public DefaultParameterSet(List<URI> paramURIs){
    // The first URI alone supplies the derived host and filebase defaults. An empty list fails
    // here.
    URI paramURL = paramURIs.get(0);
    readParametersFromFile(paramURL);
    setupDefaultParameters(paramURL);

    // Later files are read in list order after the defaults are set, so their keys replace earlier
    // values and their "-key:" lines can delete keys from earlier files.
    for (int i = 1; i < paramURIs.size(); i++){
      URI additionalParamURL = paramURIs.get(i);
      readParametersFromFile(additionalParamURL);
    }

    // The caller's list is kept as is, so getURIs returns that same list.
    urls = paramURIs;
  }

  /**
   * Reads the parameters from the file.
   * @param parURI the specified URI
   */
  @Override
  public final void readParametersFromFile(URI parURI) {
    logger.debug("Reading parameters from " + parURI);
    if (keyvals == null) {
      keyvals = new HashMap<String, String>();
    }

    BufferedReader parFile = null;
    int keyvalcount = 0;
    int linecount = 0;
    try {
      logger.trace("Opening the stream");

      // Caching is off so that an edited remote file is fetched again rather than served stale.
      URLConnection connection = parURI.toURL().openConnection();
      connection.setUseCaches(false);

      parFile = new BufferedReader(
        new InputStreamReader(
          connection.getInputStream(), "ISO-8859-15"));

      logger.trace("Stream opened");

      String line = "";
      while ((line = parFile.readLine()) != null) {
        logger.trace("Read line=(" + line + ")");

        // Only the first colon separates key from value, so values may contain colons, such as
        // URLs. Lines without a colon are counted but ignored.
        String[] keyval = line.split(":", 2);
        if (keyval.length == 2) {
          // A key written as "-name:" deletes name. The net count can go below zero when the key
          // came from an earlier file.
          if (keyval[0].startsWith("-")) {
            String keyToRemove = keyval[0].substring(1);
            String removed = keyvals.remove(keyToRemove.toLowerCase(Locale.ENGLISH));
            if (removed != null) {
              keyvalcount--;
            }
          } else {
            // Keys are lower-cased with a fixed locale so lookups do not depend on the platform
            // locale. Values are stored untrimmed; the typed getters trim them.
            keyvals.put(keyval[0].toLowerCase(Locale.ENGLISH), keyval[1]);
            keyvalcount++;
          }
        }
        linecount++;
      }

    } catch (IOException ex) {
      // A read failure is only logged, and keys read before it stay in the map.
      logger.error("Cannot read parameter file " + ex.getMessage());

    } finally {
      logger.debug("Succesfully read " + linecount + " - " + keyvalcount + " parameters");
      // Any exception from close is swallowed.
      try {
        parFile.close();
      } catch (Exception exc) {
        // ignore
      }
    }
  }

  /**
   * Setups the default host and filebase parameters from the specified URI.
   * 
   * @param parURI the URI of a parameter file
   */
  @Override
  public void setupDefaultParameters(URI parURI){
    // Only the exact schemes http and file get defaults; any other scheme gets none. Existing
    // non-blank values are never overwritten.
    if ("http".equals(parURI.getScheme())) {
      URL url;
      try {
        url = parURI.toURL();
      } catch (MalformedURLException e) {
        logger.error("Error parsing the URI", e);
        return;
      }

      if (!isParameter("host")) {
        if (url.getProtocol().startsWith("file")) {
          setParameter("host", url.getProtocol() + ":" + url.getHost());
        } else {
          setParameter("host", url.getProtocol() + "://" + url.getHost());
        }
      }

      if (!isParameter("filebase")) {
        String filebase = getParentFile(url);
        if (url.getProtocol().startsWith("file")) {
          setParameter("filebase", url.getProtocol() + ":" + url.getHost() + filebase);
        } else {
          setParameter("filebase", url.getProtocol() + "://" + url.getHost() + filebase);
        }
      }

    } else if ("file".equals(parURI.getScheme())) {
      URL url;
      try {
        url = parURI.toURL();
      } catch (MalformedURLException e) {
        logger.error("Error parsing the URI", e);
        return;
      }

      if (!isParameter("filebase")) {
        String filebase = getParentFile(url);
        setParameter("filebase", url.getProtocol() + ":" + url.getHost() + filebase);
      }

    } 
  }

  /**
   * Returns the directory part of the path. For example "/dir/sub/par.txt" splits into "", "dir",
   * "sub", "par.txt" and gives "/dir/sub", while "/par.txt" gives "".
   */
  private String getParentFile(URL url) {
    String[] pa = url.getPath().split("/");
    String filebase = "";
    if (pa.length > 1) {
      filebase = pa[0];
    }
    for (int i = 1; i < pa.length - 1; i++) {
      filebase += "/" + pa[i];
    }
    return filebase;
  }

  /**
   * Fetches the URL path component from the given URL
   * @param in url to parse the path from
   * @return the URL path component or null if an error occurred
   */
  public URL getURLPath(URL in) {
    String[] pa = in.getPath().split("/");
    String urlpathstr = "";
    if (pa.length > 1) {
      urlpathstr = pa[0];
    }

    for (int i = 1; i < pa.length - 1; i++) {
      urlpathstr += "/" + pa[i];
    }

    try {
      if (in.getProtocol().startsWith("file")) {
        return new URL(in.getProtocol() + ":" + in.getHost() + urlpathstr);
      } else {
        return new URL(in.getProtocol() + "://" + in.getHost() + urlpathstr);
      }
    } catch (MalformedURLException ignore) {
    }
    return null;
  }

  /**
   * Creates a new URL by replacing the filename of the given URL with the given new filename
   * @param in the basis URL with the path component
   * @param newFileName the new filename to be inserted in the path component
   * @return new URL with inserted filename
   */
  public URL updateURLFileName(URL in, String newFileName) {
    String[] pa = in.getPath().split("/");
    String urlpathstr = "";
    if (pa.length == 0) {
      urlpathstr += "/" + newFileName;
    } else {
      urlpathstr = pa[0];
      for (int i = 1; i < pa.length - 1; i++) {
        urlpathstr += "/" + pa[i];
      }

      urlpathstr += "/" + newFileName;
    }

    try {
      if (in.getProtocol().startsWith("file")) {
        return new URL(in.getProtocol() + ":" + in.getHost() + urlpathstr);
      } else {
        return new URL(in.getProtocol() + "://" + in.getHost() + urlpathstr);
      }
    } catch (MalformedURLException ignore) {
    }
    return null;
  }

  /**
   * Sets the specified key value pair. Replace if an entry with same key exists.
   * @return the replaced value, null if the key was not existing or the existing
   *    value was null
   * @param key the specified key
   * @param value the specified value
   */
  @Override
  public String setParameter(String key, String value){
    // Only this method and readParametersFromFile recreate the map after resetParameters; the
    // getters expect it to exist.
    if (keyvals == null) {
      keyvals = new HashMap<String, String>();
    }
    logger.debug("Set parameter (key,value)=(" + key + "," + value + ")");
    return keyvals.put(key.toLowerCase(Locale.ENGLISH), value);
  }

  /**
   * Check to see whether a parameter has been specified.
   *
   * @param key Parameter to check
   * @return Does the file have a value for the specified parameter?
   */
  @Override
  public boolean isParameter(String key) {
    String value = keyvals.get(key.toLowerCase(Locale.ENGLISH));
    // A value of only whitespace counts as not set.
    return (value != null) && (value.trim().length() > 0);
  }

  /**
   * Returns the string value of a specified parameter.
   */
  @Override
  public String getParameter(String key) {
    return keyvals.get(key.toLowerCase(Locale.ENGLISH));
  }

  /**
   * Returns the string value of the given parameter or defaultValue if the parameter is not found
   */
  @Override
  public String getParameter(String key, String defaultValue) {
    String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
    // Here only an empty value counts as missing; whitespace is returned as stored.
    if (val == null || val.length() == 0) {
      return defaultValue;
    }
    return val;
  }

  /**
   * An iterator for all of the elements.
   */
  @Override
  public Iterator<String> getParameters() {
    return keyvals.keySet().iterator();
  }

  /**
   * Returns the value of a parameter as a UUID
   *
   * @param key Key of the UUID Parameter
   * @return the parsed UUID, or one built from the first characters if the value is not a valid UUID
   */
  @Override
  public UUID getParameterUUID(String key) {
    // The key must be present.
    String value = keyvals.get(key.toLowerCase(Locale.ENGLISH)).trim();
    try {
      return UUID.fromString(value);
    } catch (IllegalArgumentException ex) {
      // recover a UUID from a value that is not a valid UUID
      long mostsig = 0L, leastsig = 0L;
      int i = 0;
      // Up to four characters are folded in base 256 into the high 64 bits, the next four into the
      // low 64 bits. For example "ab" gives 97*256+98 = 24930.
      for (; (i < value.length() && i < 4); i++) {
        mostsig = mostsig * 256 + value.charAt(i);
      }

      for (; (i < value.length() && i < 8); i++) {
        leastsig = leastsig * 256 + value.charAt(i);
      }

      UUID res = new UUID(mostsig, leastsig);
      logger.warn("Key: " + key + " is not a valid UUID, trying to recover");
      logger.warn("  value " + value + " becomes UUID=" + res.toString());
      return res;
    }
  }

  /**
   * Generates a "proper" URL for a string parameter that may or may not contain a path
   *
   * @param value Input string, may contain a path or not
   * @return URL, where the path is the one specified by the filebase parameter
   */
  @Override
  public URL makeProperURL(String value) {
    if (!(value.startsWith("http://") || value.startsWith("file://"))
      && isParameter("filebase")) {
      value = getParameter("filebase") + "/" + value;
    }
    return nameToUrl(value);
  }

  @Override
  public URL getParameterURL(String key) {
    // The key must be present.
    return makeProperURL(keyvals.get(key.toLowerCase(Locale.ENGLISH)).trim());
  }

  @Override
  public float getParameterFloat(String key) {
    return getParameterFloat(key, 0f);
  }

  @Override
  public float getParameterFloat(String key, float defaultValue) {
    String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
    if (val == null || val.length() == 0) {
      return defaultValue;
    } else {
      try {
        return Float.parseFloat(val.trim());
      } catch (NumberFormatException e) {
        logger.error("Cannot parse float parameter " + key + " - " + e.getMessage());
        return defaultValue;
      }
    }
  }

  @Override
  public double getParameterDouble(String key) {
    return getParameterDouble(key, 0.0);
  }

  @Override
  public double getParameterDouble(String key, double defaultValue) {
    String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
    if (val == null || val.length() == 0) {
      return defaultValue;
    } else {
      try {
        return Double.parseDouble(val.trim());
      } catch (NumberFormatException e) {
        logger.error("Cannot parse double parameter " + key + " - " + e.getMessage());
        return defaultValue;
      }
    }
  }

  @Override
  public int getParameterInt(String key) {
    return getParameterInt(key, 0);
  }

  @Override
  public int getParameterInt(String key, int defaultValue) {
    String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
    if (val == null || val.length() == 0) {
      return defaultValue;
    } else {
      try {
        return Integer.parseInt(val.trim());
      } catch (NumberFormatException e) {
        logger.error("Cannot parse integer parameter " + key + " - " + e.getMessage());
        return defaultValue;
      }
    }
  }

  @Override
  public long getParameterLong(String key) {
    return getParameterLong(key, 0);
  }

  @Override
  public long getParameterLong(String key, long defaultValue) {
    String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
    if (val == null || val.length() == 0) {
      return defaultValue;
    } else {
      try {
        return Long.parseLong(val.trim());
      } catch (NumberFormatException e) {
        logger.error("Cannot parse integer parameter " + key + " - " + e.getMessage());
        return defaultValue;
      }
    }
  }

  @Override
  public boolean getParameterBoolean(String key) {
    return getParameterBoolean(key, false);
  }

  @Override
  public boolean getParameterBoolean(String key, boolean defaultValue) {
    String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
    if (val == null || val.length() == 0) {
      return defaultValue;
    } else {
      try {
        // Any non-zero integer means true: "1" gives true and "0" gives false. Text such as "true"
        // is not an integer, so the default is returned.
        return 0 != Integer.parseInt(val.trim());
      } catch (NumberFormatException e) {
        logger.error("Cannot parse boolean parameter " + key + " - " + e.getMessage());
        return defaultValue;
      }
    }
  }

  @Override
  public <T extends Enum<T>> T getParameterEnum(Class<T> enumType, String key) {
    // Without a default, the first declared constant is used.
    return getParameterEnum(enumType, key, enumType.getEnumConstants()[0]);
  }

  @Override
  public <T extends Enum<T>> T getParameterEnum(Class<T> enumType, String key, T defaultValue) {
    String val = keyvals.get(key.toLowerCase(Locale.ENGLISH));
    if (val == null || val.length() == 0) {
      return defaultValue;
    } else {
      try {
        // The match is exact and case-sensitive, and the value is not trimmed.
        return Enum.valueOf(enumType, val);
      } catch (IllegalArgumentException e) {
        logger.error("Cannot parse enum parameter " + key + " - " + e.getMessage());
        return defaultValue;
      }
    }
  }

  @Override
  public long getParameterDateLong(String key) {
    if (keyvals.containsKey(key.toLowerCase(Locale.ENGLISH))) {
      try {
        // Parsed as UTC and returned as epoch milliseconds. A missing or unparseable value gives
        // -1.
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date datetime = formatter.parse(keyvals.get(key.toLowerCase(Locale.ENGLISH)));
        return datetime.getTime();

      } catch (ParseException e) {
        logger.error("Cannot parse date parameter " + key + " - " + e.getMessage());
        return -1;
      }
    } else {
      return -1;
    }
  }

  /**
   * Get parameter as URI
   * @param key Key to query for the file name or Url.
   * @return the URI parsed, null if not found or parsed
   */
  @Override
  public URI getParameterURI(String key) {
    if (keyvals.containsKey(key.toLowerCase(Locale.ENGLISH))) {
      String st = keyvals.get(key.toLowerCase(Locale.ENGLISH));
      try {
        // A single "-" explicitly means no URI.
        if ("-".equals(st)) {
          return null;
        } else if (st.indexOf(':') < 0) {
          return getParameterURL(key).toURI();//made proper url and translate it to a proper URI
        } else if (st.startsWith("file:/")) {
          return (new File(st.substring(5))).toURI();
        } else {
          return new URI(st);
        }
      } catch (Exception e) {
        logger.error("Cannot parse uri parameter " + key + " - " + e.getMessage());
        return null;
      }

    } else {
      return null;
    }
  }

  @Override
  public IColor getParameterColor(String key) {
    String sval = keyvals.get(key.toLowerCase(Locale.ENGLISH));
    // A missing or empty value falls back to black.
    if (sval == null || sval.length() == 0) {
      logger.error("Cannot parse color parameter " + key + " - empty string");
      return Color.BLACK;
    } else {
      return new Color(sval);
    }
  }

  @Override
  public void resetParameters() {
    keyvals = null;
  }

  /**
   * Converts a filename to the proper URLname
   * @param filename the filename or URL name
   * @return the corresponding URL
   */
  public URL nameToUrl(String filename) {
    try {
      if (filename == null) {
        return null;
      } else if (filename.startsWith("http://") || filename.startsWith("file://")) {
        return new URL(filename);
      } else {
        File file = new File(filename);
        // An existing local file takes precedence. Otherwise the name must parse as a URL, or null
        // is returned.
        if (file.exists()) {
          return file.toURI().toURL();
        } else {
          return new URL(filename);
        }
      }
    } catch (MalformedURLException e) {
      logger.error("Parameter URL invalid : " + filename + "\nFile most likely not found\n" + e.getMessage());
    }
    return null;
  }

  @Override
  public void add(IParameterSet otherParameters) {
    // The other set must be a DefaultParameterSet, or the cast fails. Its values replace equal
    // keys here.
    for (Map.Entry<String, String> entry : ((DefaultParameterSet) otherParameters).keyvals.entrySet()) {
      setParameter(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public List<URI> getURIs() {
        return urls;
    }

}
