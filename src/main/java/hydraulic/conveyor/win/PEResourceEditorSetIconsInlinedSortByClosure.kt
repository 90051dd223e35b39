/*
 * Orders resource table entries by ascending id.
 */
package hydraulic.conveyor.win

class PEResourceEditorSetIconsInlinedSortByClosure : Comparator<PEResourceEditor.Table.Entry> {
    override fun compare(o1: PEResourceEditor.Table.Entry, o2: PEResourceEditor.Table.Entry): Int {
        // Both ids must be non-null; a null id throws NullPointerException here.
        val o1Id = o1.id!!
        val o2Id = o2.id!!
        return o1Id compareTo o2Id
    }
}
