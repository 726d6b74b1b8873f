package com.teldevio.home.spriteData;

import com.teldevio.home.exception.SpriteException;

/**
 * Base of a regulation's restrictions (day, time, rain, max days, run time). Each kind travels as
 * its own list in a Regulation and is parsed through the shared Gson.
 */
public abstract class Restriction extends SpriteData {
    public long id = -1;
    public String name;

    public abstract void validate() throws SpriteException;
}
