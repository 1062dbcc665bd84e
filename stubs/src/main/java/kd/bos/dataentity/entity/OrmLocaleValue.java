// Stand-in for the host platform's OrmLocaleValue: a stored text kept per language (the project only casts to it).
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
}
