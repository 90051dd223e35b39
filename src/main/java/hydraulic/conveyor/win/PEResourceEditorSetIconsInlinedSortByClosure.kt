package hydraulic.conveyor.win

class PEResourceEditorSetIconsInlinedSortByClosure<T> : Comparator<PEResourceEditor.Table.Entry<T>> {
    override fun compare(o1: PEResourceEditor.Table.Entry<T>, o2: PEResourceEditor.Table.Entry<T>): Int {
        val o1Id = o1.id!!
        val o2Id = o2.id!!
        return o1Id compareTo o2Id
    }
}
