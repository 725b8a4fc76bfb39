/*
 * Applies up to four effects to one camera texture in a single GPU fragment pass. The intensities
 * live as floats on the Kotlin object, set through the constructor or updateIntensity, and
 * onPreDraw copies them into the shader's uniforms, so a change appears on the next draw. onInit
 * must run before drawing so that the uniform locations are resolved. onDrawWithViewport performs
 * a complete draw by itself into a given framebuffer and viewport, then unbinds the program,
 * texture and framebuffer.
 */
package com.pridevia.app.beauty

import android.opengl.GLES20
import com.solvinex.videorecorder.filter.hardvideofilter.OriginalHardVideoFilter
import java.nio.FloatBuffer

/**
 * 多维度美颜视频滤镜：磨皮(9点平均) + 美白 + 红润 + 清晰度.
 * 继承 OriginalHardVideoFilter。
 */
class BeautyVideoFilter(
    private var smooth: Float = 0f,
    private var whiten: Float = 0f,
    private var redden: Float = 0f,
    private var sharpen: Float = 0f
) : OriginalHardVideoFilter(null, SHADER_FRAGMENT) {

    /**
     * Smoothing uses mix, so uSmooth 0.5 gives half the original pixel and half the 9-tap mean.
     * Sharpening reduces to color + laplacian * 0.5 * uSharpen; a flat area gives laplacian 0 and
     * no change, while a centre of 0.6 with neighbours of 0.4 gives 0.8, adding 0.4 at uSharpen 1.
     * Alpha is forced to 1.
     */
    companion object {
        /**
         * The steps run in the order smooth, whiten, redden, sharpen, each on the previous result,
         * and each is skipped at 0. Whiten 1.0 adds 0.3 to every channel, and redden 1.0 adds 0.15
         * to red and 0.045 to green. The sharpen Laplacian takes its centre and its four
         * neighbours from raw texture reads, and adds the result to the processed colour.
         */
        private const val SHADER_FRAGMENT: String = """
            precision highp float;
            varying vec2 vCamTextureCoord;
            uniform sampler2D uCamTexture;
            uniform float uSmooth;
            uniform float uWhiten;
            uniform float uRedden;
            uniform float uSharpen;
            uniform vec2 uTextureStep;

            void main() {
                vec2 uv = vCamTextureCoord;
                vec4 color = texture2D(uCamTexture, uv);

                // 磨皮：3x3 邻域平均 * 强度
                float smoothK = uSmooth;
                if (smoothK > 0.0) {
                    vec4 sum = vec4(0.0);
                    sum += texture2D(uCamTexture, uv + vec2(-1.0, -1.0) * uTextureStep);
                    sum += texture2D(uCamTexture, uv + vec2(0.0, -1.0) * uTextureStep);
                    sum += texture2D(uCamTexture, uv + vec2(1.0, -1.0) * uTextureStep);
                    sum += texture2D(uCamTexture, uv + vec2(-1.0, 0.0) * uTextureStep);
                    sum += color;
                    sum += texture2D(uCamTexture, uv + vec2(1.0, 0.0) * uTextureStep);
                    sum += texture2D(uCamTexture, uv + vec2(-1.0, 1.0) * uTextureStep);
                    sum += texture2D(uCamTexture, uv + vec2(0.0, 1.0) * uTextureStep);
                    sum += texture2D(uCamTexture, uv + vec2(1.0, 1.0) * uTextureStep);
                    vec4 blurred = sum / 9.0;
                    color = mix(color, blurred, smoothK);
                }

                // 美白：轻微提亮
                if (uWhiten > 0.0) {
                    float w = uWhiten * 0.3;
                    color.rgb = color.rgb + w;
                }

                // 红润：增强 R 通道
                if (uRedden > 0.0) {
                    float r = uRedden * 0.15;
                    color.r = color.r + r;
                    color.g = color.g + r * 0.3;
                }

                // 清晰度：拉普拉斯锐化
                if (uSharpen > 0.0) {
                    vec4 laplacian = 4.0 * texture2D(uCamTexture, uv)
                        - texture2D(uCamTexture, uv + vec2(-1.0, 0.0) * uTextureStep)
                        - texture2D(uCamTexture, uv + vec2(1.0, 0.0) * uTextureStep)
                        - texture2D(uCamTexture, uv + vec2(0.0, -1.0) * uTextureStep)
                        - texture2D(uCamTexture, uv + vec2(0.0, 1.0) * uTextureStep);
                    color = mix(color, color + laplacian * 0.5, uSharpen);
                }

                color.a = 1.0;
                gl_FragColor = color;
            }
        """
    }

    /**
     * These stay at -1 until onInit; GL ignores glUniform calls at location -1, so a draw before
     * onInit uploads no intensities.
     */
    private var uSmooth: Int = -1
    private var uWhiten: Int = -1
    private var uRedden: Int = -1
    private var uSharpen: Int = -1
    private var uTextureStep: Int = -1

    /**
     * The locations are read from glProgram only after super.onInit has run.
     */
    override fun onInit(width: Int, height: Int) {
        super.onInit(width, height)
        uSmooth = GLES20.glGetUniformLocation(glProgram, "uSmooth")
        uWhiten = GLES20.glGetUniformLocation(glProgram, "uWhiten")
        uRedden = GLES20.glGetUniformLocation(glProgram, "uRedden")
        uSharpen = GLES20.glGetUniformLocation(glProgram, "uSharpen")
        uTextureStep = GLES20.glGetUniformLocation(glProgram, "uTextureStep")
    }

    /**
     * glUniform affects the program currently in use, so this must run after
     * glUseProgram(glProgram). The step is one output pixel in texture units; for example,
     * 1280x720 gives about (0.00078, 0.00139).
     */
    override fun onPreDraw() {
        GLES20.glUniform1f(uSmooth, smooth)
        GLES20.glUniform1f(uWhiten, whiten)
        GLES20.glUniform1f(uRedden, redden)
        GLES20.glUniform1f(uSharpen, sharpen)
        GLES20.glUniform2f(uTextureStep, 1f / outVideoWidth, 1f / outVideoHeight)
    }

    /**
     * Makes no GL call; the new values reach the shader at the next onPreDraw.
     */
    fun updateIntensity(smooth: Float, whiten: Float, redden: Float, sharpen: Float) {
        this.smooth = smooth
        this.whiten = whiten
        this.redden = redden
        this.sharpen = sharpen
    }

    /**
     * onDrawWithViewport — 在指定视口区域内应用美颜滤镜.
     */
    fun onDrawWithViewport(
        textureId: Int,
        framebufferId: Int,
        shapeBuffer: FloatBuffer,
        textureBuffer: FloatBuffer,
        vx: Int, vy: Int, vw: Int, vh: Int
    ) {
        // Output goes to framebufferId; 0 is the default framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId)
        GLES20.glUseProgram(glProgram)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
        // Points the sampler at texture unit 0, the unit just activated and bound.
        GLES20.glUniform1i(glTextureLoc, 0)

        GLES20.glEnableVertexAttribArray(glCamPostionLoc)
        GLES20.glEnableVertexAttribArray(glCamTextureCoordLoc)
        // glVertexAttribPointer with a client buffer reads from the buffer's current position, so
        // both buffers are rewound first. A stride of 8 means two 4-byte floats per vertex,
        // tightly packed.
        shapeBuffer.position(0)
        GLES20.glVertexAttribPointer(glCamPostionLoc, 2, GLES20.GL_FLOAT, false, 8, shapeBuffer)
        textureBuffer.position(0)
        GLES20.glVertexAttribPointer(glCamTextureCoordLoc, 2, GLES20.GL_FLOAT, false, 8, textureBuffer)

        // The uniforms are uploaded here, after glUseProgram, because that call chooses which
        // program receives them.
        onPreDraw()

        // The viewport limits only the output area; the texel step uploaded in onPreDraw still
        // comes from outVideoWidth and outVideoHeight, not from vw and vh.
        GLES20.glViewport(vx, vy, vw, vh)
        // The index count is the limit of the index buffer, so all of its indices up to the limit
        // are drawn.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, drawIndecesBuffer.limit(),
            GLES20.GL_UNSIGNED_SHORT, drawIndecesBuffer)

        // Restores the unbound state so that later GL code does not inherit this program, texture
        // or framebuffer.
        GLES20.glDisableVertexAttribArray(glCamPostionLoc)
        GLES20.glDisableVertexAttribArray(glCamTextureCoordLoc)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
        GLES20.glUseProgram(0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }
}
