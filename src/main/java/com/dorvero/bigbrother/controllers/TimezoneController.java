package com.dorvero.bigbrother.controllers;

/** The time-zone controller; the screens read the zone through NfApiTimezoneRequest. */
public class TimezoneController {
}
