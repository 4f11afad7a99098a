// Stand-in of the Paper API: what serializeEntity takes along with the entity.
package io.papermc.paper.entity;

public enum EntitySerializationFlag { PASSENGERS }
