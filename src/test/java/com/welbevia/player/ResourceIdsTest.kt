package com.welbevia.player

import org.junit.Assert.assertEquals
import org.junit.Test

/** The hand-written R keeps its ids: each must be the one aapt gave (public.xml pins them). */
class ResourceIdsTest {
    @Test
    fun everyHandWrittenIdEqualsAapts() {
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            val generated = Class.forName("com.screenikum.player.R$" + type.simpleName)
            for (field in type.declaredFields) {
                assertEquals("${type.simpleName}.${field.name}", field.getInt(null), generated.getField(field.name).getInt(null))
                checked++
            }
        }
        assertEquals(46, checked)
    }
}
