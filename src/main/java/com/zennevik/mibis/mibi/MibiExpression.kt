/*
 * Lists the five expressions a mibi can show; new mibis start CURIOUS.
 */
package com.zennevik.mibis.mibi

enum class MibiExpression {
    CURIOUS,
    HAPPY,
    SCARED,
    WATCHING,
    SAD
}
