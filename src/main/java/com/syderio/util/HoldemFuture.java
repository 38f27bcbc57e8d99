/*
 * An empty interface with no methods; implementing it only adds the type.
 */
package com.syderio.util;

public interface HoldemFuture {
}
