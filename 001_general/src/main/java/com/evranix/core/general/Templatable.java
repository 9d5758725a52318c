package com.evranix.core.general;

/**
 * Interface para que a un objeto se le pueda aplicar una plantilla y genere un archivo.
 */
public interface Templatable {

    /**
     * Base para calcular el directorio de destino
     *
     * @return directorio.
     */
    String base();

    /**
     * Directorio de destino.
     *
     * @param base directorio base
     */
    void base(String base);

    /**
     * Fuente del archivo de propiedades.
     *
     * @return direccion
     */
    String getSource();

    /**
     * Fuente del archivo de propiedades
     *
     * @param source direccion de la fuente
     */
    void setSource(String source);

    /**
     * Destino del archivo de propiedades
     *
     * @return direccion
     */
    String getTarget();

    /**
     * Destino del archivo de propiedades
     *
     * @param target direccion de destino
     */
    void setTarget(String target);

    /**
     * Template usado para el archivo de propiedades
     *
     * @return template
     */
    String getTemplate();

    /**
     * Establece el valor del archivo. Si es nulo se debe trabajar con el template como
     * lista de propiedades.
     *
     * @param value Contenido de todo el template en cadena.
     */
    void setValue(String value);

    /**
     * Valor del archivo que se construira con la plantilla. Si es nulo el valor se debe buscar en el
     * template.
     *
     * @return valor del template.
     */
    String getValue();

    /**
     * Metodo helper para saber si el valor del archivo fue nulo.
     *
     * @return true o false
     */
    boolean isValueNull();

    /**
     * Template usado para el archivo de propiedades
     *
     * @param template template a usar
     */
    void setTemplate(String template);

    /**
     * Estipula si el objeto es personalizado o General.
     *
     * @return true o false
     */
    Boolean getCustom();

    /**
     * Estipula si el objeto es personalizado o General
     *
     * @param custom true o false
     */
    void setCustom(Boolean custom);

}
