// Stand-in for the maker's build framework: something that describes itself for the cache keys of its dependents.
package hydraulic.factory.builds;

public interface Summarizable {
    /** Text that changes whenever what this produces may have changed. */
    String summarize();
}
