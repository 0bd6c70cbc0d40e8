/*
 * Base reply model. Subclasses add the fields of specific replies.
 */
package com.dallaria.httpapi;

/** A DVR API reply: its return code ("0x00000000" is success). */
public class NfApiModel {
    public String return_code;
}
