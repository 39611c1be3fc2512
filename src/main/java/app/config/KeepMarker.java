package app.config;

import b.o.e_2;

/**
 * This class has no members. It exists only to carry the annotation above.
 */
@e_2
public class KeepMarker {
}
