package com.ralbevio.coui.effect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.abs

class ShadowGeometryTest {
    @Test
    fun unevenlyScaledCasterGetsATessellatedMeshWithUmbraAndPenumbra() {
        // sx != sy rules out the closed-form mesh, so the outline goes through ShadowTessellator.
        val projection = floatingShadowGeometry(
            width = 200f, height = 100f, sx = 1f, sy = 1.5f, tx = 20f, ty = 400f,
            elevation = 24f, lightY = -600f, lightZ = 1600f, lightRadius = 800f,
            transparent = false, oval = false, spot = false, radius = 30f,
        )
        assertFalse(projection.fast)
        val mesh = checkNotNull(projection.data)
        val vertices = mesh.vertices.size / 5
        assertTrue(mesh.indices.isNotEmpty() && mesh.indices.size % 3 == 0)
        assertTrue(mesh.indices.all { it in 0 until vertices })
        val alphas = (0 until vertices).map { mesh.vertices[it * 5 + 4] }.toSet()
        assertTrue("alphas $alphas", 0f in alphas && alphas.any { it > 0.5f })
    }

    @Test
    fun transparentConcaveOutlineFillsItsInsetInterior() {
        // An L: a 100 x 100 square without the 50 x 50 quadrant at x, y > 50.
        val tessellator = ShadowTessellator()
        listOf(0f to 0f, 100f to 0f, 100f to 50f, 50f to 50f, 50f to 100f, 0f to 100f, 0f to 0f)
            .forEach { (x, y) -> tessellator.line(ShadowPoint(x, y)) }
        tessellator.finish()
        val triangles = checkNotNull(tessellator.mesh(10f, 5f, isTransparent = true, doClip = false))
        assertTrue(triangles.indices.size % 3 == 0 && triangles.indices.all { it in triangles.positions.indices })
        // Interior triangles are those whose three corners are umbra (alpha 255). Insetting the L
        // by 10 leaves 80 x 30 + 30 x 50 plus the rounded reflex corner: about 3921.5.
        val interior = triangles.indices.chunked(3)
            .filter { triangle -> triangle.all { triangles.alpha[it] == 255 } }
            .sumOf { (a, b, c) ->
                val (p, q, r) = listOf(a, b, c).map { triangles.positions[it] }
                abs((q - p).cross(r - p) / 2.0)
            }
        assertEquals(3921.5, interior, 5.0)
    }
}
