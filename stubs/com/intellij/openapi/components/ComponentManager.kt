// Stand-in for the host IDE's component manager: it creates, once each, the services that META-INF/plugin.xml
// registers under its tag (and client), handing each constructor what it asks for.
package com.intellij.openapi.components

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

abstract class ComponentManager(private val tag: String, private val client: String = "") {
  private val services = HashMap<Class<*>, Any>()

  /** What service constructors may ask for. */
  protected abstract fun injectables(): List<Any>

  fun <T : Any> getService(serviceClass: Class<T>): T? {
    // A class missing from plugin.xml gives null here even when it is annotated @Service, unlike
    // the platform, which also serves such light services without any registration.
    if (serviceClass.name !in pluginXml(tag, client)) return null
    return serviceClass.cast(synchronized(services) { services.getOrPut(serviceClass) { newInstance(serviceClass) } })
  }

  fun newInstance(implementation: Class<*>): Any {
    val constructor = implementation.declaredConstructors.single()
    constructor.isAccessible = true
    return constructor.newInstance(*constructor.parameterTypes.map { type -> injectables().first(type::isInstance) }.toTypedArray())
  }
}

inline fun <reified T : Any> ComponentManager.service(): T =
  getService(T::class.java) ?: throw IllegalStateException("${T::class.java.name} is not registered in plugin.xml")

private val pluginDescriptor by lazy {
  DocumentBuilderFactory.newInstance().newDocumentBuilder()
    .parse(ComponentManager::class.java.getResourceAsStream("/META-INF/plugin.xml"))
}

/** The classes that plugin.xml names in its elements [tag] whose client attribute is [client] (none: ""). */
fun pluginXml(tag: String, client: String = ""): List<String> {
  val elements = pluginDescriptor.getElementsByTagName(tag)
  return (0 until elements.length).map { elements.item(it) as Element }
    .filter { it.getAttribute("client") == client }
    .map { it.getAttribute("serviceImplementation").ifEmpty { it.getAttribute("implementation") } }
}
