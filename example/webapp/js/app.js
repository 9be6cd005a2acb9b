function hello() {
    return "hello";
}
