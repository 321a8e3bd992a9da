/*
 * Names the five mibi kinds; MibiFactory picks one uniformly at random.
 */
package com.zennevik.mibis.mibi

enum class MibiType {
    PIPO,
    LUMI,
    BUMBO,
    TIKI,
    MIMI
}
