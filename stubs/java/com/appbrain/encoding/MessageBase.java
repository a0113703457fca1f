// Stand-in for AppBrain's MessageBase: the base of the SDK's messages. Here a message is a plain
// holder of public fields, encoded with Java serialization. A builder writes its instance in place
// until build() hands the instance out; copyOnWrite() then gives the builder a copy of its own.
package com.appbrain.encoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public abstract class MessageBase implements Message, Serializable {
  /** Builds a message; a subclass's builder adds its setters. */
  public static class Builder {
    public MessageBase instance;
    private boolean shared;

    protected Builder(MessageBase instance, boolean shared) {
      this.instance = instance;
      this.shared = shared;
    }

    public final void copyOnWrite() {
      if (shared) {
        instance = instance.copy();
        shared = false;
      }
    }

    public MessageBase build() {
      shared = true;
      return instance;
    }
  }

  @Override
  public final byte[] toByteArray() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(this);
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public Builder toBuilder() {
    return new Builder(this, true);
  }

  /** A deep copy. */
  public final MessageBase copy() {
    return parse(toByteArray(), getClass());
  }

  /** Reads a message of the given class; IllegalArgumentException when the bytes are none. */
  protected static <T extends MessageBase> T parse(byte[] bytes, Class<T> type) {
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
      return type.cast(in.readObject());
    } catch (IOException | ClassNotFoundException | ClassCastException e) {
      throw new IllegalArgumentException("Not a " + type.getSimpleName(), e);
    }
  }

  @Override
  public String toString() {
    StringBuilder text = new StringBuilder(getClass().getSimpleName()).append('{');
    for (Field field : getClass().getFields()) {
      if (!Modifier.isStatic(field.getModifiers())) {
        try {
          text.append(field.getName()).append('=').append(field.get(this)).append(", ");
        } catch (IllegalAccessException e) {
          throw new AssertionError(e);
        }
      }
    }
    return text.append('}').toString();
  }
}
