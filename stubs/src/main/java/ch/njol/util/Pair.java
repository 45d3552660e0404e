// Stand-in of Skript's ch.njol.util.Pair for AlvoVio's tests and start, not the real plug-in: one list-variable entry.
package ch.njol.util;

public class Pair<T1, T2> {
    private final T1 first;
    private final T2 second;

    public Pair(T1 first, T2 second) { this.first = first; this.second = second; }

    public T1 getFirst() { return first; }

    public T2 getSecond() { return second; }
}
