/*
 * Image layer config that also holds a mutable list of text and image elements. Both lookups scan
 * the list in order and return the first element that matches by id or by type, or null when none
 * does.
 */
package com.pridevia.app.overlaylayer.config

import com.pridevia.app.overlaylayer.bean.LayerElement
import com.pridevia.app.overlaylayer.bean.LayerElementType
import java.io.Serializable

/**
 * 自定义标题布局，可以处理多个文字以及图片元素
 */
open class CustomerTitleConfig : ImageLayerConfig(), Serializable {
    var elements : MutableList<LayerElement> = mutableListOf()

    fun getElementById(id : Int) : LayerElement?{
        for (element in elements){
            if (element.id == id){
                return element
            }
        }
        return null
    }

    fun getElementByType(type: LayerElementType) : LayerElement?{
        for (element in elements){
            if (element.type == type){
                return element
            }
        }
        return null
    }

    /**
     * Replaces the first element with the same id in its current slot, keeping the order, or else
     * appends. For example, with ids [1, 2], adding id 2 replaces index 1, while adding id 3
     * appends it at index 2.
     */
    fun addOrUpdateElement(child: LayerElement){
        var index = -1
        var i = 0
        for (ele in elements){
            if (ele.id == child.id){
                index = i
                break
            }
            i ++
        }
        if (index >= 0){
            //update
            this.elements[index] = child
        }else{
            //not exist ,add
            this.elements.add(child)
        }
    }
}
