// Stand-in for DataFixerUpper's Type (host, not rebuilt): only named by BlockEntityType.Builder.build, which is
// handed null.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
