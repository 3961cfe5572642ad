/*
 * Holds one uuid string in a single public field.
 */
package com.mellador.stat.core.data.bean;

public class Uuid {

    public String uuid;
}
