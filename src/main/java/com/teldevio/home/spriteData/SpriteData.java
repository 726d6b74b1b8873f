/*
 * Root of the data classes. It supplies one Gson shared by every subclass, which writes null
 * fields and reads Date values with DateDeserializer.
 */
package com.teldevio.home.spriteData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teldevio.home.utils.DateDeserializer;

import java.io.Serializable;
import java.util.Date;

/**
 * Base class that have some common method
 */
public abstract class SpriteData implements Serializable {
  public static Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).serializeNulls().create();

  public abstract String toJson();
}
