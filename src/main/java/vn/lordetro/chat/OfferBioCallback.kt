package vn.lordetro.chat

object OfferBioCallback : (Boolean) -> Unit {
    /**
     * Does nothing; the result is ignored.
     */
    override fun invoke(result: Boolean) {} // kết quả bỏ qua
}
