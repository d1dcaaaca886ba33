/*
 * Lists the game packages the guard tracks and answers membership by package name, using a set
 * built once from that list.
 */
package com.eldevan.honortimeguard.games

object SupportedGames {
    data class Game(val packageName: String)

    val all = listOf(
        Game("com.tencent.tmgp.sgame"),
        Game("com.levelinfinite.sgameGlobal"),
    )

    val packageNames: Set<String> = all.mapTo(linkedSetOf()) { it.packageName }

    fun isSupportedPackage(packageName: String): Boolean = packageName in packageNames
}
