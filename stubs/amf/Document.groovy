/*
 * Stand-in for AMF's parsed document (amf.client.model.document.Document), which is not served
 * here: encodes() gives the WebApi and findById looks a node up by the id the parser gave it.
 */
package amf.client.model.document

import amf.client.model.domain.DataNode
import amf.client.model.domain.WebApi

class Document extends amf.core.client.platform.model.document.Document {
    WebApi webApi

    WebApi encodes() { webApi }

    List declares() { [] }

    Optional<DataNode> findById(String id) {
        DataNode node = webApi.dataNode()
        String rootId = node.id()
        if (!id?.startsWith(rootId)) return Optional.empty()
        for (String key : id.substring(rootId.length()).split('/').findAll()) {
            node = node?.children()?.get(key.replace('%2F', '/'))
        }
        Optional.ofNullable(node)
    }
}
