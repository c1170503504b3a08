/*
 * Stand-in for AMF's platform document base (amf.core.client.platform.model.document.Document),
 * which is not served here: it knows the file it was read from and the spec it was written in.
 */
package amf.core.client.platform.model.document

class Document {
    String location
    String specId

    String location() { location }

    Optional sourceSpec() {
        specId ? Optional.of(new Expando(id: { -> specId })) : Optional.empty()
    }
}
