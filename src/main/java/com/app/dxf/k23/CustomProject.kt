package com.app.dxf.k23

/** 自定义项目：编号、名称与电源电压。 */
data class CustomProject(
    val id: String,
    val name: String,
    val voltageV: Int
)
