package uk.belverex.j2rpc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some utility methods to remove some of the scaffolding code:-)
 */
class JsonRpcUtils {

  private static final Logger LOGGER                     = LoggerFactory.getLogger(JsonRpcUtils.class);
  static final long DEFAULT_TIMEOUT                      = 30;
  static final TimeUnit DEFAULT_UNIT                     = TimeUnit.SECONDS;

  /**
   * Maps each URI scheme to a factory class name. Every loaded properties file adds to it, and a
   * later entry for the same scheme replaces an earlier one.
   */
  private static final Map<String, String> CLIENT_TRANSPORT_FACTORIES = new HashMap<>();
  private static final Map<String, String> SERVER_TRANSPORT_FACTORIES = new HashMap<>();
  private static final String COMMA                      = ",";

  static {

    // Load the built in implementations
    loadImplementationNames(JsonRpcUtils.class.getClassLoader());
  }

  private JsonRpcUtils() {
  }

  /**
   * Return the de-generified remote method return type.
   *
   * @param method the method to degenerify
   *
   * @return the de-generified return type
   */
  static Class<?> degenerify(Method method) {
    Class<?> returnType = method.getReturnType();
    if (isFuture(returnType) || isCompletionStage(returnType)) {
      // The return type must be parameterized with a plain class: Future<String> gives String, but
      // a raw Future or Future<List<String>> fails these casts.
      returnType = (Class<?>)((ParameterizedType)method.getGenericReturnType()).getActualTypeArguments()[0];
    }
    return returnType;
  }

  /**
   * Return {@code true} if the specified class is a Future.
   *
   * @param returnType the class to test
   *
   * @return {@code true} if the specified class is a Future
   */
  static boolean isFuture(Class<?> returnType) {
    return Future.class.isAssignableFrom(returnType);
  }

  /**
   * Return {@code true} if the specified class is a CompletionStage.
   *
   * @param returnType the class to test
   *
   * @return {@code true} if the specified class is a CompletionStage
   */
  static boolean isCompletionStage(Class<?> returnType) {
    return CompletionStage.class.isAssignableFrom(returnType);
  }

  /**
   * Create a new client transport for the specified URI using the appropriate transport.
   *
   * @param uri the transport URI
   *
   * @return the new client transport
   */
  static JsonRpcClientTransport newClientTransport(URI uri) {
    return instantiate(CLIENT_TRANSPORT_FACTORIES, JsonRpcClientTransportFactory.class, uri.getScheme())
        .newClientTransport(uri);
  }

  /**
   * Create a new server transport for the specified URI using the appropriate transport.
   *
   * @param uri the transport URI
   *
   * @return the new server transport
   */
  static JsonRpcServerTransport newServerTransport(URI uri) {
    return instantiate(SERVER_TRANSPORT_FACTORIES, JsonRpcServerTransportFactory.class, uri.getScheme())
        .newServerTransport(uri);
  }

  /**
   * Load the implementation names for any transports from the specified {@link ClassLoader}.
   * <p>
   * The loaded names will be added to any existing ones for subsequent use. There is no check for failed implementation lookups here,
   * this will happen once a request is made to that specific scheme.
   *
   * @param classLoader the class loader to use
   */
  static void loadImplementationNames(ClassLoader classLoader) {
    try {
      // Every resource with this name on the class path is read, so each jar can add its own
      // schemes.
      for (URL url : Collections.list(classLoader.getResources("META-INF/transports.properties"))) {
        loadProperties(url);
      }
    }
    catch (IOException e) {
      // An IOException ends the loop, so files after the failing one are not read. Entries already
      // loaded are kept.
      LOGGER.warn("Failed to read properties [" + e + "]");
    }
  }

  /**
   * Returns the specified interface class if it validates, otherwise it throws an IllegalArgumentException.
   * <p>
   * Valid formats do not contain multiple methods with the same name and parameter count.
   *
   * @param clazz the class to validate
   *
   * @return the specified interface class if it validates
   *
   * @throws IllegalArgumentException if an invalid method is detected
   */
  static <T> Class<T> validateInterface(Class<T> clazz) {
    // Methods are keyed by name and parameter count only, so foo(String) and foo(int) both give
    // "foo:1" and are rejected. getMethods also includes inherited public methods, so a clash with
    // a superinterface counts too.
    Set<String> methodSignatures = new HashSet<>();
    for (Method method : clazz.getMethods()) {
      String methodSignature = method.getName() + ":" + method.getParameterCount();
      if (methodSignatures.contains(methodSignature)) {
        throw new IllegalArgumentException(
            "Multiple methods [name=" + method.getName() + ", parameterCount=" + method.getParameterCount() + "]");
      }
      methodSignatures.add(methodSignature);
    }
    return clazz;
  }

  private static <T> T instantiate(Map<String, String> factories, Class<T> clazz, String scheme) {
    // A URI with no scheme passes null here, and that gives "Unsupported scheme [null]".
    String factoryClass = factories.get(scheme);
    if (factoryClass == null) {
      throw new IllegalArgumentException("Unsupported scheme [" + scheme + "]");
    }

    try {
      // The factory class needs a public no-argument constructor.
      return clazz.cast(Class.forName(factoryClass).newInstance());
    } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
      throw new IllegalStateException("Failed to create factory for scheme [" + scheme + "]", e);
    }
  }

  private static void loadProperties(URL url) throws IOException {
    Properties properties = new Properties();
    try (InputStream in = url.openStream()) {
      properties.load(in);
    }

    for (String propertyName : properties.stringPropertyNames()) {
      String value = properties.getProperty(propertyName);

      // Each value must be "clientFactoryClass,serverFactoryClass". Any other number of parts
      // skips the entry with a warning.
      String[] classNames = value.split(COMMA);
      if (classNames.length == 2) {
        CLIENT_TRANSPORT_FACTORIES.put(propertyName, classNames[0]);
        SERVER_TRANSPORT_FACTORIES.put(propertyName, classNames[1]);
      }
      else {
        LOGGER.warn("Invalid transport entry " + propertyName + "=" + value);
      }
    }
  }

}
