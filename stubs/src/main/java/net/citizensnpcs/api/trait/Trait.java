// Stand-in of the Citizens API class Trait for AlvoVio's tests and start, not the real plug-in.
package net.citizensnpcs.api.trait;

public abstract class Trait {
}
