package hydraulic.conveyor.tasks.jvm

// Orders pairs by their second element.
public class PairBySecondComparator<T>() : Comparator<T> {

  public override fun compare(o1: T, o2: T): Int {
    // Both arguments must be Pairs with non-null String seconds, or the cast throws.
    return compareValues((o1 as Pair<*, *>).second as String, (o2 as Pair<*, *>).second as String)
  }
}
