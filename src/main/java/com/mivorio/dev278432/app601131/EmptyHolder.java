/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev278432.app601131;

public final
class EmptyHolder {
}
