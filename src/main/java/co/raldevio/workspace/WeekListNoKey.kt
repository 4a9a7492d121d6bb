package co.raldevio.workspace

// Default item key: none.
object WeekListNoKey : Function1<Any?, Any?> {
    /**
     * One shared instance that maps every item to null.
     */
    override fun invoke(it: Any?): Any? = null
}
