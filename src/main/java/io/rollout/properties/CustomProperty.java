/*
 * Defines a named, typed property whose value comes from a generator. That generator returns a
 * fixed value, computes one, or is given the evaluation context. Readers call getValue or
 * getValue(Context). The second prefers the context generator and otherwise falls back to the
 * plain one.
 */
package io.rollout.properties;

import io.rollout.context.Context;

public class CustomProperty<T> {
  private CustomPropertyGenerator<T> generator;
  private CustomPropertyGeneratorWithContext<T> generatorWithContext;
  private String name;
  private Type type;

  /**
   * Each type has a lowercase wire name, returned by toString, and a broader external name; INT
   * and DOUBLE both map to "Number".
   */
  public enum Type {
    STRING("string", "String"),
    BOOL("bool", "Boolean"),
    INT("int", "Number"),
    DOUBLE("double", "Number"),
    SEMVER("semver", "Semver");

    private final String stringValue;
    private final String externalType;

    Type(String stringValue, String externalType) {
      this.stringValue = stringValue;
      this.externalType = externalType;
    }

    @Override
    public String toString() {
      return stringValue;
    }

    public String getExternalType() {
      return externalType;
    }
  }

  public CustomProperty(String name, Type type, T propertyValue) {
    // The fixed value is captured once, so every read returns that same object.
    this.generator = new CustomPropertyGenerator<T>() {
      @Override
      public T generateProperty() {
        return propertyValue;
      }
    };
    this.name = name;
    this.type = type;
  }

  public CustomProperty(String name, Type type, CustomPropertyGenerator<T> generator) {
    this.generator = generator;
    this.name = name;
    this.type = type;
  }

  /**
   * The generator is given the context of the evaluation that reads the property.
   */
  public CustomProperty(String name, Type type, CustomPropertyGeneratorWithContext<T> generatorWithContext) {
    this.generatorWithContext = generatorWithContext;
    this.name = name;
    this.type = type;
  }

  public Type getType() {
    return type;
  }

  public String getExternalType() {
    return type.getExternalType();
  }

  public T getValue() {
    return generator.generateProperty();
  }

  public T getValue(Context context) {
    // The context generator wins when it is set; properties built with the other two constructors
    // ignore the context here.
    return generatorWithContext != null ? generatorWithContext.generateProperty(context) : getValue();
  }

  public String getName() {
    return name;
  }

  public boolean isRoxProperty() {
    return false;
  }
}
