// Stand-in for the transaction platform's class, which loads these components; not part of this project.
package com.brinofen.hilib;

import java.util.HashMap;

/**
 * 组件参数表：参数名 -> 值
 */
public class HiATLParam extends HashMap<String, String> {
}
