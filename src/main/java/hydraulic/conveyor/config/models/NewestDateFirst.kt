package hydraulic.conveyor.config.models

import java.util.Date

/** Orders (item, date) pairs by date, newest first. */
class NewestDateFirst : Comparator<Pair<*, Date>> {
  override fun compare(left: Pair<*, Date>, right: Pair<*, Date>): Int = compareValues(right.second, left.second)

}
