/*
 * Compares operator ids with the id from MccServiceSettings.getAppOperator() to tell which
 * operator the app is set up for. An app variant's id is the operator id plus that app's offset,
 * e.g. TELE2_RU 285 as Aptus gives 100285. The vararg isCurrentOperator is true if any candidate
 * matches, and the Aptus form passes it both the bare and the offset id.
 */
package com.bralatro.mcc.api

class Operators {
    companion object {
        const val OPERATOR_EE_UK = 1L
        const val OPERATOR_TELE2_RU = 285L
        const val OPERATOR_KYIVSTAR_UA = 382L
        const val OPERATOR_MEGAFON_RU = 136L

        /**
         * MSS_APP is zero, so an MSS id equals the bare operator id.
         */
        const val MSS_APP = 0
        const val AUTOMOBILE_HELPER_APP = 60000
        const val AUTOMOBILE_APP = 70000
        const val BEACON_APP = 80000
        const val BEACON_HELPER_APP = 90000
        const val APTUS_APP = 100000

        private fun Long.asMSS() = MSS_APP + this // probably not required since same as this but good to include for consistency
        private fun Long.asAutoMobileHelper() = AUTOMOBILE_HELPER_APP + this
        private fun Long.asAutoMobile() = AUTOMOBILE_APP + this
        private fun Long.asBeacon() = BEACON_APP + this
        private fun Long.asBeaconHelper() = BEACON_HELPER_APP + this
        private fun Long.asAptus() = APTUS_APP + this

        @JvmStatic
        fun alsoCompareApps(vararg alsoCompare: Int): List<Int> {
            val arrayList = ArrayList<Int>()
            alsoCompare.forEach {
                arrayList.add(it)
            }
            return arrayList
        }

        @JvmStatic
        fun isCurrentOperator(vararg operatorToCompare: Long): Boolean {
            return operatorToCompare.any{
                MccServiceSettings.getAppOperator() == it.toInt()
            }
        }

        fun ArrayList<Long>.isCurrentOperator(): Boolean {
            return this.any{ isCurrentOperator(it) }
        }

        @JvmStatic
        fun isCurrentOperator(operator: Long,
                              alsoCompare: List<Int>): Boolean {
            // Builds the operator plus each listed offset, e.g. 382 with [0, 60000] gives 382 and
            // 60382; the bare id is among them only if 0 is listed.
            return alsoCompare.any {
                isCurrentOperator(operator + it)
            }
        }

        @JvmStatic
        fun isCurrentOperator(operator: Long,
                              alsoCompareAptus: Boolean = false): Boolean {
            return if (alsoCompareAptus) {
                isCurrentOperator(operator, operator.asAptus())
            } else {
                isCurrentOperator(operator)
            }
        }

        @Retention(AnnotationRetention.SOURCE)
        annotation class Operator
    }
}
