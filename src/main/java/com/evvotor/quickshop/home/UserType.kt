package com.evvotor.quickshop.home

enum class UserType constructor(val brand: String) {
    EVVOTOR(
            "EVVOTOR"),
    PLUMBFIX(
            "PLUMBFIX"),
    ELECTRICFIX(
            "ELECTRICFX");

    companion object {

        fun fromUserBrand(brand: String?): UserType {
            // Matching is exact and case-sensitive; any unknown brand falls back to EVVOTOR.
            return UserType.values().filter { t -> t.brand == brand }.firstOrNull() ?: EVVOTOR
        }
    }
}
