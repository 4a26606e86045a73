package com.bralatro.mcc.api.tools;

/**
 * An object that stores itself as a byte array (see FileTools.saveStorableToPrivateFile) and
 * restores itself from one.
 */
public interface BralatroStorable {

    byte[] toByteArray();

    void fromByteArray(byte[] bytes);
}
